/*
 * Records which keys a TV remote really has and stores that record as eleven comma-separated 0/1
 * flags. serialize writes the fields in constructor order and parse reads them back by the same
 * positions, so the two lists must change together.
 */
package top.pelriria.xztv.remote

/**
 * 一只电视遥控器的按键画像:哪些方向/返回/菜单键它真有.
 */
data class RemoteProfile(
    val hasUp: Boolean = true,
    val hasDown: Boolean = true,
    val hasLeft: Boolean = true,
    val hasRight: Boolean = true,
    val hasOk: Boolean = true,
    val hasBack: Boolean = true,
    val hasMenu: Boolean = false,
    val hasDigits: Boolean = false,
    val hasMediaKeys: Boolean = false,
    val hasColorKeys: Boolean = false,
    val wizardDone: Boolean = false,
) {
    /** 只有基础方向/确定/返回键,没有菜单、数字、媒体和彩色键 */
    val basicOnly: Boolean get() = !hasMenu && !hasDigits && !hasMediaKeys && !hasColorKeys

    fun serialize(): String = listOf(
        hasUp, hasDown, hasLeft, hasRight, hasOk, hasBack,
        hasMenu, hasDigits, hasMediaKeys, hasColorKeys, wizardDone,
    ).joinToString(",") { if (it) "1" else "0" }

    companion object {
        /** 空串或字段不足 11 个时退回默认画像 */
        fun parse(text: String?): RemoteProfile {
            if (text.isNullOrBlank()) return RemoteProfile()
            // Any token other than "1" after trimming counts as false, so " 1,0,x" yields true,
            // false, false.
            val bits = text.split(',').map { it.trim() == "1" }
            // Fields past the eleventh are ignored.
            if (bits.size < 11) return RemoteProfile()
            return RemoteProfile(
                bits[0], bits[1], bits[2], bits[3], bits[4], bits[5],
                bits[6], bits[7], bits[8], bits[9], bits[10],
            )
        }
    }
}
