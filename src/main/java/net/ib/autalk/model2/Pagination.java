package net.ib.autalk.model2;

import java.io.Serializable;

/**
 * Mutable paging parameters; size has a setter but is read only through the public field.
 */
public class Pagination implements Serializable {

    public int page;

    public int size;

    public void setPage(int page) {
        this.page = page;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getPage() {
        return page;
    }

}
