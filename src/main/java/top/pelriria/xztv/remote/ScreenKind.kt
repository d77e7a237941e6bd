/*
 * Names the kinds of screen the client can be showing.
 */
package top.pelriria.xztv.remote

/** 客户端当前停留屏幕的分类 */
enum class ScreenKind {
    PLAYER,
    LIST,
    MENU,
    SETTINGS,
    LOGIN,
    WIZARD,
}
