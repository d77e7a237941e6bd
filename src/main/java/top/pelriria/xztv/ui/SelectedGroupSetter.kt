/*
 * Stores the chosen group name into the shared app config.
 */
package top.pelriria.xztv.ui

import top.pelriria.xztv.App

object SelectedGroupSetter : (String) -> Unit {
    override fun invoke(group: String) {
        App.config.selectedGroup = group
    }
}
