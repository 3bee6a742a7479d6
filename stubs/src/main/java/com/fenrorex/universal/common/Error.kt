// Stand-in for the maker's error codes, which can't be had here: distinct and non-zero, as 0 is
// success.
package com.fenrorex.universal.common

object Error {
    const val ERR_UPGRADE_DOWNLOAD_EXCEPTION = 1001
    const val ERR_UPGRADE_SAVE_FILE = 1002
    const val ERR_UPGRADE_CHECK = 1003
}
