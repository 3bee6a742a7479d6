// Stand-in for the maker's reply envelope, which can't be had here: a code, a message and the data.
package com.fenrorex.universal.entity.http

class BaseReply<T>(val code: Int, val message: String?, val data: T?)
