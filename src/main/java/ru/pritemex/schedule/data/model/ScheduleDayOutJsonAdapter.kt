/*
 * Converts ScheduleDayOut to and from JSON objects by handing each property to a Moshi adapter
 * fetched once in the constructor. fromJson accepts keys in any order and rejects JSON null for
 * non-nullable properties. It also records in a bit mask which defaulted properties were present.
 * If all seven were present it calls the primary constructor; otherwise it calls Kotlin's
 * synthetic defaults constructor by reflection, cached in constructorRef, so absent properties get
 * their declared defaults. toJson writes all eleven keys in declaration order.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ScheduleDayOutJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ScheduleDayOut>() {
  /**
   * A name's position here is the case number selectName returns in fromJson, so reordering or
   * inserting a name must be matched in the when branches and in the mask bits.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("date", "weekday",
      "weekday_name", "lessons", "week_kind", "week_label", "is_holiday", "current_period",
      "period_progress", "period_label", "periods")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "date")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "weekday")

  private val listOfLessonSlotOutAdapter: JsonAdapter<List<LessonSlotOut>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, LessonSlotOut::class.java),
      emptySet(), "lessons")

  /**
   * Shared by weekKind, weekLabel and periodLabel; unlike stringAdapter its result may be null, so
   * an explicit JSON null is stored rather than rejected.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "weekKind")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isHoliday")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "currentPeriod")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "periodProgress")

  private val listOfPeriodInfoAdapter: JsonAdapter<List<PeriodInfo>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, PeriodInfo::class.java),
      emptySet(), "periods")

  @Volatile
  private var constructorRef: Constructor<ScheduleDayOut>? = null

  /**
   * Capacity 36 is exactly the length of GeneratedJsonAdapter(ScheduleDayOut): 21 + 14 + 1
   * characters.
   */
  public override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("ScheduleDayOut").append(')') }

  public override fun fromJson(reader: JsonReader): ScheduleDayOut {
    var date: String? = null
    var weekday: Int? = null
    var weekdayName: String? = null
    var lessons: List<LessonSlotOut>? = null
    var weekKind: String? = null
    var weekLabel: String? = null
    // The preset false and 0.0 only reach the object on the direct path, which requires these keys
    // to have been read; otherwise their mask bits make the constructor use its own defaults.
    var isHoliday: Boolean? = false
    var currentPeriod: Int? = null
    var periodProgress: Double? = 0.0
    var periodLabel: String? = null
    var periods: List<PeriodInfo>? = null
    // Bit i stands for constructor parameter i; -1 starts with every bit set, meaning "use
    // default", and reading a defaulted property clears its bit, while required properties 0 to 3
    // never touch the mask.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName yields the key's index in options or -1 if unlisted; a repeated key simply
      // overwrites the earlier value and clears the same bit again.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // For required properties an explicit JSON null throws here, whereas an absent key is
          // caught only after endObject by missingProperty.
          date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date", "date", reader)
        }
        1 -> {
          weekday = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("weekday", "weekday",
              reader)
        }
        2 -> {
          weekdayName = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("weekdayName", "weekday_name", reader)
        }
        3 -> {
          lessons = listOfLessonSlotOutAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("lessons", "lessons", reader)
        }
        4 -> {
          weekKind = nullableStringAdapter.fromJson(reader)
          // 0xffffffef has only bit 4 clear, matching weekKind's parameter position 4; the
          // following branches clear bits 5 through 10 the same way.
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          weekLabel = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          isHoliday = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isHoliday",
              "is_holiday", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          currentPeriod = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          periodProgress = doubleAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("periodProgress", "period_progress", reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          periodLabel = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          periods = listOfPeriodInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("periods",
              "periods", reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        else -> { }
      }
    }
    reader.endObject()
    // 0xfffff80f has bits 4 to 10 clear and all others set, so this holds only when all seven
    // defaulted keys appeared; for example a body lacking only periods leaves bit 10 set and takes
    // the reflective branch.
    if (mask0 == 0xfffff80f.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ScheduleDayOut(
        date = date ?: throw Util.missingProperty("date", "date", reader),
        weekday = weekday ?: throw Util.missingProperty("weekday", "weekday", reader),
        weekdayName = weekdayName ?: throw Util.missingProperty("weekdayName", "weekday_name",
            reader),
        lessons = lessons ?: throw Util.missingProperty("lessons", "lessons", reader),
        weekKind = weekKind,
        weekLabel = weekLabel,
        isHoliday = isHoliday!!,
        currentPeriod = currentPeriod,
        periodProgress = periodProgress!!,
        periodLabel = periodLabel,
        periods = periods!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          ScheduleDayOut::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType,
          String::class.java, List::class.java, String::class.java, String::class.java,
          Boolean::class.javaPrimitiveType, Int::class.javaObjectType,
          Double::class.javaPrimitiveType, String::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // Caches the defaults constructor, whose parameters are the eleven property types
          // followed by the Int mask and Kotlin's DefaultConstructorMarker.
          this.constructorRef = it }
      // Slots whose mask bit is still set are replaced by the declared default, so a null periods
      // here becomes emptyList() rather than reaching the object.
      return localConstructor.newInstance(
          date ?: throw Util.missingProperty("date", "date", reader),
          weekday ?: throw Util.missingProperty("weekday", "weekday", reader),
          weekdayName ?: throw Util.missingProperty("weekdayName", "weekday_name", reader),
          lessons ?: throw Util.missingProperty("lessons", "lessons", reader),
          weekKind,
          weekLabel,
          isHoliday,
          currentPeriod,
          periodProgress,
          periodLabel,
          periods,
          mask0,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  /**
   * Every key is written whatever the values; whether a null weekKind, weekLabel, currentPeriod or
   * periodLabel appears as null or is dropped depends on the writer's serializeNulls setting.
   */
  public override fun toJson(writer: JsonWriter, value_: ScheduleDayOut?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("date")
    stringAdapter.toJson(writer, value_.date)
    writer.name("weekday")
    intAdapter.toJson(writer, value_.weekday)
    writer.name("weekday_name")
    stringAdapter.toJson(writer, value_.weekdayName)
    writer.name("lessons")
    listOfLessonSlotOutAdapter.toJson(writer, value_.lessons)
    writer.name("week_kind")
    nullableStringAdapter.toJson(writer, value_.weekKind)
    writer.name("week_label")
    nullableStringAdapter.toJson(writer, value_.weekLabel)
    writer.name("is_holiday")
    booleanAdapter.toJson(writer, value_.isHoliday)
    writer.name("current_period")
    nullableIntAdapter.toJson(writer, value_.currentPeriod)
    writer.name("period_progress")
    doubleAdapter.toJson(writer, value_.periodProgress)
    writer.name("period_label")
    nullableStringAdapter.toJson(writer, value_.periodLabel)
    writer.name("periods")
    listOfPeriodInfoAdapter.toJson(writer, value_.periods)
    writer.endObject()
  }
}
