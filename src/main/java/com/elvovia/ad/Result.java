package com.elvovia.ad;

// Result 説明
// 成功 (success = true) の場合，値を表す value を保持
// 失敗 (success = false) の場合，MediaErrorType を保持
class Result<T> {
    /**
     * Success holds a value with a null error; failure holds an error with a null value. Check
     * success before reading either.
     */
    boolean success;
    MediaErrorType error;
    T value;

    protected Result() {
    }

    protected Result(final boolean _success, final MediaErrorType _error, final T _value) {
        success = _success;
        error = _error;
        value = _value;
    }

    // 失敗を生成
    static <T> Result<T> failure(final MediaErrorType _error) {
        return new Result<T>(false, _error, null);
    }

    // 成功を生成
    static <T> Result<T> success(final T _value) {
        return new Result<T>(true, null, _value);
    }
}
