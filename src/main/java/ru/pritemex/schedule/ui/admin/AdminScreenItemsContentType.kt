package ru.pritemex.schedule.ui.admin

// Тип содержимого элемента списка по его позиции.
@Suppress("FunctionName")
private fun AdminScreenItemsContentType(contentType: (Any?) -> Any?, items: List<Any?>, index: Int): Any? =
    contentType(items[index])
