package com.dranozo.android.phone.review;

/**
 * 回顾类
 */

public class ReviewHelper {

    /**
     * Which items a review shows; the two OutTime values limit results to overdue items.
     */
    public enum DisRange {
        All,        // 全部，包括完成和未完成
        Finish,     // 只看完成的
        Todo,       // 只看未完成的
        OutTime,    // 只看超时的（包括完成和未完成）
        OutTimeTodo //超时并且未完成的
    }
}
