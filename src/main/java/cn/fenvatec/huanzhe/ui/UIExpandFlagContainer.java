package cn.fenvatec.huanzhe.ui;

/**
 * Container of selectable flags; holds the type its flags implement.
 */
public class UIExpandFlagContainer {
    public interface ExpandFlag {
        String getName();

        boolean isSelected();

        void select(boolean yesno);
    }
}
