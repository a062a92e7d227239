package net.ib.autalk.fragmentevent;

/**
 * 프래그먼트가 액티비티에게 전달하기 위한 이벤트
 */
public enum Event {
    /**
     * 액션바 홈키 활성화
     */
    actionbar_show_home_button,

    /**
     * 액션바 홈키 비활성화
     */
    actionbar_hide_home_button,

    /**
     * 액션바 타이틀 설정
     */
    actionbar_set_title,

    /**
     * 로그인창 보여주기
     */
    show_login_box,

    /**
     * 회원가입처리
     */
    reg_account_success,

    /**
     * 로그인 완료
     */
    result_login,

    /**
     * 로그인 요청이 완료
     */
    done_login,
    /**
     * 로그인 에러
     */
    error_login,

    /**
     * 페이스북 로그인 완료
     */
    done_fb_login,

    /**
     * 로그아웃 요청
     */
    action_logout,

    /**
     * The receiving EventListener.onFragmentEvent gives each constant its meaning, including what its
     * Object argument must be.
     */
    reload_webview,

    /**
     * 프로그래스바 보이기
     */
    show_progress_bar,

    /**
     * 프로그래스바 감추기
     */
    hide_progress_bar,

    /**
     * 세팅 화면보이기
     */
    show_settings_fragment,

    /**
     * 메인프래그먼트를 교체처리
     */
    change_main_fragment,

    show_channel_info,

    /**
     * 친구 프로필 보여주기
     */
    show_friend_info,

    open_url_webview,

    show_edit_channel_menu,

    /**
     * 채널정보 업데이트 완료
     */
    update_channel_info,

    /**
     * 신고/해제 창 열기
     */
    open_report_problem,

    /**
     * 검색에서 선택된 결과값
     */
    update_search_channel,

    /**
     * 홈버튼 클릭
     */
    pressed_home_botton,

    /**
     * 통화중 배너 보여주기
     */
    show_talk_banner,

    /**
     * 통화메인 프래그먼트 표시
     */
    show_talking_fragment,

    /**
     * 통화 배너 감춤
     */
    hide_talk_banner,

    /**
     * 알림목록 리스트 전체삭제 요청
     */
    remove_all_history,

    /**
     * 친구 초대하기 창 표시
     */
    show_invite_friends,

    get_my_profile,

    /**
     * 튜토리얼 프래그먼트 닫기
     */
    close_guide_event,

    /**
     * Inserting or reordering constants shifts the ordinal of every later one. Anything relying on
     * ordinal() or EnumMap order would see the change.
     */
    tick_init,
    tick_start,
    tick_stop,
    clear_current_call,

    add_channel,
    add_friend,

    make_call,
    call_hangup,
    set_volume,
    play_error_wav,
    update_speaker_level,
    check_disconneted_call_status,
    check_call_status,
    action_reg,
    driving_change_channel,
    hangup,
    run_driving_mode;


};
