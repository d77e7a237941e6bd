/*
 * Posts each download percentage through the activity handler as a toast with duration 1200.
 */
package top.pelriria.xztv.ui

/** 自更新下载进度回调切回主线程刷新 toast。 */
class DownloadProgressHandler(
    private val activity: PlayerActivity,
) : (Int) -> Unit {
    override fun invoke(p: Int) {
        activity.handler.post { activity.showToast("\u4e0b\u8f7d\u4e2d $p%", 1200) }
    }
}
