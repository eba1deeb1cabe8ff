/*
 * Shows a full-screen privacy agreement dialog that the user cannot close with the back key or an
 * outside tap. One range of the agreement text is a clickable link. The link and the two buttons
 * report to the optional PrivacyListener passed to the constructor. Only the agree path records
 * consent through SP and closes the dialog; disagreeing leaves closing to the listener.
 */
package unnamed

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import cn.fenvatec.common.R
import cn.fenvatec.huanzhe.base.SP

/**
 * 隐私协议弹窗
 */
class PrivacyDialog(val listener: PrivacyListener? = null) : DialogFragment() {
    companion object {
        interface PrivacyListener{
            fun onDisagree()
            fun onAgree()
            fun onLinkClick()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
        // Android recreates the dialog without its listener; the activity shows a new one instead.
        if (listener == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This must run before the content view is set, which happens after onCreateView returns;
        // zero decor padding plus MATCH_PARENT attributes make the window fill the screen.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog!!.window!!

        window.decorView.setPadding(0,0,0,0)
        val attr = window.attributes
        attr.width = ViewGroup.LayoutParams.MATCH_PARENT
        attr.height = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = attr
        return inflater.inflate(R.layout.popup_privacy_layout_hospital, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.tv_privacy).apply {
            val string = this@PrivacyDialog.resources.getString(R.string.app_agrementproto_hospital)
            val spannableString = SpannableStringBuilder(string)
            // 协议链接文字所在的区间
            val start = 11
            val end = 28
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    listener?.onLinkClick()
                }

                // Not calling super drops ClickableSpan's default styling, so the range is drawn
                // blue but not underlined.
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = Color.parseColor("#0071D1")
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Without LinkMovementMethod the TextView never routes touches to the ClickableSpan.
            movementMethod = LinkMovementMethod.getInstance()
            text = spannableString
        }

        view.findViewById<View>(R.id.onBtnDisagree).setOnClickListener {
            listener?.onDisagree()
        }

        view.findViewById<View>(R.id.onBtnAgree).setOnClickListener {
                // Consent is saved before dismissing and notifying, so onAgree can already read
                // it.
                SP.getInstance().setPrivacyAgreed()
                dismiss()
            listener?.onAgree()
        }


    }
    override fun show(manager: FragmentManager, tag: String?) {
        // setStyle only takes effect before the dialog is created, hence before super.show.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ShareDialog)
        super.show(manager, tag)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
