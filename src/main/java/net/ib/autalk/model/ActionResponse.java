package net.ib.autalk.model;

/**
 * 에러 혹은 결과값이 없는 응답
 */
public class ActionResponse extends BaseResponse {
}
