/*
 * Holds the editable values of one settings row: key, title, texts, button label, a picker map
 * from number to label, the selected key and whether the row is enabled.
 */
package jp.co.dradania.gzeye.ui.common

class SettingItem(
        inKey:String,
        inTitle:String,
        inDetailText:String,
        inDescriptionText:String,
        inDetailButton:String,
        inPicker: Map<Int,String> = mutableMapOf(),
        inSelect:Int = 0,
        inEnable:Boolean = true) {
    var key:String = inKey
    var title:String = inTitle
    var detailText:String = inDetailText
    var descriptionText:String = inDescriptionText
    var detailButton:String = inDetailButton
    var picker: Map<Int,String> = inPicker
    var selectItem:Int = inSelect
    var enable:Boolean = inEnable
}
