/*
 * The name and ID number are read into fields in onCreate, so they are still at hand when the
 * capture's result arrives in onActivityResult. The capture is started only on first creation, and
 * the activity finishes after any result, forwarding the two values only on success.
 */
package cn.fenvatec.huanzhe.bdface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.idl.face.platform.ui.FaceLivenessActivity;

/**
 * Takes the face capture, then hands the name and ID number from "com.yl.face.username" and
 * "com.yl.face.idnumber" to CollectVerifyActivity (plain image, secType 0). A cancelled capture
 * just closes.
 */
public class FaceProtoActivity extends Activity {
    public static final int REQUEST_FACE_LIVENESS = 1001;

    public String username;
    public String idNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The extras are read again on every creation, including recreation, so the fields are set
        // before onActivityResult needs them.
        username = intent.getStringExtra("com.yl.face.username");
        idNumber = intent.getStringExtra("com.yl.face.idnumber");
        // 重建时采集页已在前面，不再重复打开
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, FaceLivenessActivity.class), REQUEST_FACE_LIVENESS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1001 with RESULT_OK forwards; a cancel or any other code falls through to
        // finish.
        if (requestCode == REQUEST_FACE_LIVENESS && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, CollectVerifyActivity.class);
            intent.putExtra("username", username);
            intent.putExtra("idNumber", idNumber);
            intent.putExtra("secType", 0);
            startActivity(intent);
        }
        // Finishing on every result keeps this activity out of the back stack behind
        // CollectVerifyActivity.
        finish();
    }
}
