/*
 * Names numeric HTTP status codes as static int fields. The values follow the standard HTTP status
 * numbers, grouped by their leading digit. Callers can compare a response code against these names
 * instead of bare numbers.
 */
package com.elvovia.ad;

// HTTP ステータスコード
final class HttpStatus {
    /**
     * 1xx codes are informational, meaning the request was received and processing continues.
     */
    static public int CONTINUE = 100;
    static public int SWITCHING_PROTOCOLS = 101;
    static public int PROCESSING = 102;
    /**
     * 2xx codes mean the request succeeded, with 206 answering a ranged request with part of the
     * body.
     */
    static public int OK = 200;
    static public int CREATED = 201;
    static public int ACCEPTED = 202;
    static public int NON_AUTHORITATIVE_INFORMATION = 203;
    static public int NO_CONTENT = 204;
    static public int RESET_CONTENT = 205;
    static public int PARTIAL_CONTENT = 206;
    static public int MULTI_STATUS = 207;
    /**
     * 3xx codes are redirections, where 304 means the cached copy is still valid.
     */
    static public int MULTIPLE_CHOICES = 300;
    static public int MOVED_PERMANENTLY = 301;
    static public int MOVED_TEMPORARILY = 302;
    static public int SEE_OTHER = 303;
    static public int NOT_MODIFIED = 304;
    static public int USE_PROXY = 305;
    static public int TEMPORARY_REDIRECT = 307;
    /**
     * 4xx codes report a problem with the client's request.
     */
    static public int BAD_REQUEST = 400;
    static public int UNAUTHORIZED = 401;
    static public int PAYMENT_REQUIRED = 402;
    static public int FORBIDDEN = 403;
    static public int NOT_FOUND = 404;
    static public int METHOD_NOT_ALLOWED = 405;
    static public int NOT_ACCEPTABLE = 406;
    static public int PROXY_AUTHENTICATION_REQUIRED = 407;
    static public int REQUEST_TIMEOUT = 408;
    static public int CONFLICT = 409;
    static public int GONE = 410;
    static public int LENGTH_REQUIRED = 411;
    static public int PRECONDITION_FAILED = 412;
    static public int PAYLOAD_TOO_LARGE = 413;
    static public int URI_TOO_LONG = 414;
    static public int UNSUPPORTED_MEDIA_TYPE = 415;
    static public int RANGE_NOT_SATISFIABLE = 416;
    static public int EXPECTATION_FAILED = 417;
    static public int PAGE_EXPIRED = 419;
    static public int ENHANCE_YOUR_CALM = 420;
    static public int UNPROCESSABLE_ENTITY = 422;
    static public int LOCKED = 423;
    static public int FAILED_DEPENDENCY = 424;
    /**
     * 5xx codes report a failure on the server side.
     */
    static public int INTERNAL_SERVER_ERROR = 500;
    static public int NOT_IMPLEMENTED = 501;
    static public int BAD_GATEWAY = 502;
    static public int SERVICE_UNAVAILABLE = 503;
    static public int GATEWAY_TIMEOUT = 504;
    static public int HTTP_VERSION_NOT_SUPPORTED = 505;
    static public int INSUFFICIENT_STORAGE = 507;

}
