package net.ib.autalk.model2;

import java.io.Serializable;

/**
 * A row's section and list type, and a page size; size has a setter but is read only through
 * the public field.
 */
public class Pagination implements Serializable {

    /**
     * The row's group in its list: the section under whose header it shows (stored in the subtype
     * column), which the in-memory lists also read as its item/view type.
     */
    public int section;

    /**
     * Which list the row belongs to (stored in the type column).
     */
    public int type;

    public int size;

    public void setPage(int page) {
        this.section = page;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getPage() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public int getSection() {
        return section;
    }

    public int getItemType() {
        return section;
    }

    public void setViewType(int viewType) {
        this.section = viewType;
    }

    public int getViewType() {
        return section;
    }

    public void setType(int type) {
        this.type = type;
    }

}
