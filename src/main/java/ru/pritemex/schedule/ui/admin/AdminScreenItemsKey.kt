package ru.pritemex.schedule.ui.admin

// Ключ элемента списка по его позиции.
@Suppress("FunctionName")
private fun AdminScreenItemsKey(key: (Any?) -> Any, items: List<Any?>, index: Int): Any = key(items[index])
