// Stand-in for the maker's request envelope, which can't be had here: it carries the request body.
package com.fenrorex.universal.entity.http

class BaseMsg<T>(val body: T)
