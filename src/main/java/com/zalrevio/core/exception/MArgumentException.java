package com.zalrevio.core.exception;

/**
 * 参数错误: the page's arguments do not fit the action.
 */
public class MArgumentException extends Exception {

    public MArgumentException(String message) {
        super(message);
    }
}
