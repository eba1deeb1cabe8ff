/*
 * Response carrying an attention URL and a list of keyword flags. Both getters return null, not an
 * empty list, when data is absent. Each Flag serves as an ExpandFlag for UIExpandFlagContainer.
 * Its keyword is the display name, and it carries a selection state that is changed through
 * select.
 */
package cn.fenvatec.huanzhe.result;

import cn.fenvatec.common.result.YLResult;
import cn.fenvatec.huanzhe.ui.UIExpandFlagContainer;

import java.util.List;
import java.util.Objects;

public class FeedFlagResult extends YLResult {
    private Data data;

    public String getAttentionUrl() {
        return data == null ? null : data.attention_url;
    }

    public List<Flag> getFlags() {
        return data == null ? null : data.list;
    }

    public static class Data {
        private String attention_url;
        private List<Flag> list;

        private Data() {}
    }

    public static class Flag implements UIExpandFlagContainer.ExpandFlag {
        private String id;
        private String keyword;

        /**
         * Selection is local UI state. equals and hashCode ignore it, so a selected flag and an
         * unselected flag with the same id and keyword compare equal.
         */
        private boolean mSelected;

        public Flag() {
        }

        /**
         * Creates a flag with a null id. It equals any other id-less flag with the same keyword.
         */
        public Flag(String keyword) {
            this.keyword = keyword;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Flag flag = (Flag) o;
            // Two flags with a null id match on the keyword. A flag with an id must match on both id
            // and keyword.
            if (id == null && flag.id == null) return Objects.equals(keyword, flag.keyword);
            if (id == null) return false;
            return id.equals(flag.id) && keyword.equals(flag.keyword);
        }

        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return keyword;
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields equals compares, so two flags that are equal also share a
            // hash code in collections.
            return Objects.hash(id, keyword);
        }

        @Override
        public boolean isSelected() {
            return mSelected;
        }

        @Override
        public void select(boolean yesno) {
            mSelected = yesno;
        }
    }
}
