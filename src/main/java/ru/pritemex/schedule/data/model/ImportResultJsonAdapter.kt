/*
 * Converts an ImportResult to and from a JSON object in which the rows_imported key maps to
 * rowsImported. fromJson reads message and warnings as non-null and records in a bit mask whether
 * warnings appeared. It uses the plain constructor when warnings appeared, or the cached synthetic
 * defaults constructor so that warnings takes its default when it did not. toJson writes all three
 * keys in a fixed order.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ImportResultJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ImportResult>() {
  private val options: JsonReader.Options = JsonReader.Options.of("rows_imported", "message",
      "warnings")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "rowsImported")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "warnings")

  @Volatile
  private var constructorRef: Constructor<ImportResult>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("ImportResult").append(')') }

  override fun fromJson(reader: JsonReader): ImportResult {
    var rowsImported: Int? = null
    var message: String? = null
    var warnings: List<String>? = null
    // Only bit 2, the warnings parameter, is ever cleared; every other bit stays set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          rowsImported = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rowsImported",
              "rows_imported", reader)
        }
        1 -> {
          message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
              "message", reader)
        }
        2 -> {
          // Unlike the optional strings in the row adapter, a JSON null for warnings is rejected,
          // so only an absent key yields the default.
          warnings = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("warnings",
              "warnings", reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffb is -1 with only bit 2 cleared, so this branch runs exactly when warnings was
    // present, and the cast below never sees null.
    if (mask0 == 0xfffffffb.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ImportResult(
        rowsImported = rowsImported ?: throw Util.missingProperty("rowsImported", "rows_imported",
            reader),
        message = message ?: throw Util.missingProperty("message", "message", reader),
        warnings = warnings as List<String>
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ImportResult> = this.constructorRef ?:
          ImportResult::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          String::class.java, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Because bit 2 is still set in mask0, the synthetic constructor ignores the null warnings
      // argument and uses the default empty list.
      return localConstructor.newInstance(
          rowsImported ?: throw Util.missingProperty("rowsImported", "rows_imported", reader),
          message ?: throw Util.missingProperty("message", "message", reader),
          warnings,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, `value_`: ImportResult?) {
    if (`value_` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("rows_imported")
    intAdapter.toJson(writer, `value_`.rowsImported)
    writer.name("message")
    stringAdapter.toJson(writer, `value_`.message)
    writer.name("warnings")
    listOfStringAdapter.toJson(writer, `value_`.warnings)
    writer.endObject()
  }
}
