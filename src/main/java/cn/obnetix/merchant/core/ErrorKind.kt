package cn.obnetix.merchant.core

/** 错误分类，供 [ErrorMapper.kindOf] 返回。 */
enum class ErrorKind { RELOGIN, FORBIDDEN, NOT_FOUND, CONFLICT, BAD_REQUEST, LOCKED, RATE_LIMITED, SERVER, NETWORK, PARSE }
