package jp.solvitix.disasterintercom.net

/** トランスポートが返すセッション。相手Helloと接続の本体(Link)を持つ。 */
data class Session(val link: Link, val peer: Hello)
