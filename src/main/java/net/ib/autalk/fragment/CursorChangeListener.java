package net.ib.autalk.fragment;

/**
 * Callbacks from CursorListAdapter: one after notifyDataSetChanged, one on a content change of an
 * open cursor.
 */
public interface CursorChangeListener {
    /**
     * Cursor에 데이터가 바뀌었을 때 호출
     */
    public void onCursorDataChanged(CursorListAdapter adapter);

    /**
     * Cursor의 내용이 변경되었을 때 호출
     */
    public void onCursorContentChanged(CursorListAdapter adapter);
}
