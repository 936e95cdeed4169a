/*
 * Mutable reply holders: a code and, nested under data, session and user ids, all defaulting to
 * empty strings.
 */
package com.midazo.juruscasino

class UserEntity {
    class DomainInfo {
        var code = ""
    }

    class MineUserInfo {
        var code = ""
        var data = Data()
    }

    class Data {
        var session_id = ""
        var user_id = ""
    }
}
