package net.ib.autalk.fragmentevent;

/**
 * 프래그먼트 Event Delegate
 */
public interface EventListener {
    /**
     * 프래그먼트가 액티비티에게 이벤트전달
     */
    void onFragmentEvent(Event event, Object object);
}
