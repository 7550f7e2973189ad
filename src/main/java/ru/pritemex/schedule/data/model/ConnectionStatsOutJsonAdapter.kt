/*
 * Converts ConnectionStatsOut to and from a JSON object with snake_case keys, using one Moshi
 * delegate adapter per field type. Reading walks the object once and stores each recognised value
 * in a local. For each of the six trailing fields that may be omitted, it also clears a bit in
 * mask0. The five leading counts must always be present. After the object closes, the mask chooses
 * between the plain constructor and the Kotlin synthetic defaults constructor, which is found by
 * reflection and cached, while writing always emits every key.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ConnectionStatsOutJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ConnectionStatsOut>() {
  /**
   * The position in this list is the index selectName returns, so the order must match the when
   * branches in fromJson: total_users is 0 and today_accounts is 10.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("total_users", "active_users",
      "with_push", "seen_today", "seen_7d", "by_role", "day_label", "logins_today",
      "student_logins_today", "by_role_today", "today_accounts")

  /**
   * The last argument only names the property in error messages; this one adapter reads and writes
   * all seven Int fields.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "totalUsers")

  /**
   * Shared by byRole and byRoleToday; the map values use the boxed Integer type because generic
   * type arguments cannot be primitive.
   */
  private val mapOfStringIntAdapter: JsonAdapter<Map<String, Int>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Int::class.javaObjectType), emptySet(), "byRole")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "dayLabel")

  private val listOfTodayAccountStatAdapter: JsonAdapter<List<TodayAccountStat>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, TodayAccountStat::class.java),
      emptySet(), "todayAccounts")

  @Volatile
  private var constructorRef: Constructor<ConnectionStatsOut>? = null

  /**
   * Capacity 40 is exactly the length of "GeneratedJsonAdapter(ConnectionStatsOut)": 21 plus 18
   * plus 1 characters.
   */
  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("ConnectionStatsOut").append(')')
    }

  override fun fromJson(reader: JsonReader): ConnectionStatsOut {
    var totalUsers: Int? = null
    var activeUsers: Int? = null
    var withPush: Int? = null
    var seenToday: Int? = null
    var seen7d: Int? = null
    var byRole: Map<String, Int>? = null
    var dayLabel: String? = null
    var loginsToday: Int? = 0
    var studentLoginsToday: Int? = 0
    var byRoleToday: Map<String, Int>? = null
    var todayAccounts: List<TodayAccountStat>? = null
    // Bit i stands for constructor parameter i, and a set bit means "use the default". The mask
    // starts as -1 with every bit set, and branches 5 to 10 clear their bit (0x20 up to 0x400)
    // once the value is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A key seen twice is read twice; the later value wins and its mask bit stays cleared.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for this non-null field fails here with unexpectedNull, whereas an absent
          // key only fails after endObject with missingProperty.
          totalUsers = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalUsers",
              "total_users", reader)
        }
        1 -> {
          activeUsers = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("activeUsers",
              "active_users", reader)
        }
        2 -> {
          withPush = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("withPush",
              "with_push", reader)
        }
        3 -> {
          seenToday = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("seenToday",
              "seen_today", reader)
        }
        4 -> {
          seen7d = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("seen7d", "seen_7d",
              reader)
        }
        5 -> {
          byRole = mapOfStringIntAdapter.fromJson(reader) ?: throw Util.unexpectedNull("byRole",
              "by_role", reader)
          mask0 = mask0 and 0x00000020.inv()
        }
        6 -> {
          dayLabel = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dayLabel",
              "day_label", reader)
          mask0 = mask0 and 0x00000040.inv()
        }
        7 -> {
          loginsToday = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("loginsToday",
              "logins_today", reader)
          mask0 = mask0 and 0x00000080.inv()
        }
        8 -> {
          studentLoginsToday = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("studentLoginsToday", "student_logins_today", reader)
          mask0 = mask0 and 0x00000100.inv()
        }
        9 -> {
          byRoleToday = mapOfStringIntAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("byRoleToday", "by_role_today", reader)
          mask0 = mask0 and 0x00000200.inv()
        }
        10 -> {
          todayAccounts = listOfTodayAccountStatAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("todayAccounts", "today_accounts", reader)
          mask0 = mask0 and 0x00000400.inv()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // 0xfffff81f has bits 5 to 10 clear and all others set, so it matches only when all six
    // defaulted fields were read, which is why the !! below cannot fail. For example, JSON with
    // only by_role and day_label leaves mask0 at 0xffffff9f, so the reflective path runs with bits
    // 7 to 10 still set.
    if (mask0 == 0xfffff81f.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ConnectionStatsOut(
        totalUsers = totalUsers ?: throw Util.missingProperty("totalUsers", "total_users",
            reader),
        activeUsers = activeUsers ?: throw Util.missingProperty("activeUsers", "active_users",
            reader),
        withPush = withPush ?: throw Util.missingProperty("withPush", "with_push", reader),
        seenToday = seenToday ?: throw Util.missingProperty("seenToday", "seen_today", reader),
        seen7d = seen7d ?: throw Util.missingProperty("seen7d", "seen_7d", reader),
        byRole = byRole!!,
        dayLabel = dayLabel!!,
        loginsToday = loginsToday!!,
        studentLoginsToday = studentLoginsToday!!,
        byRoleToday = byRoleToday!!,
        todayAccounts = todayAccounts!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ConnectionStatsOut> =
          this.constructorRef ?: ConnectionStatsOut::class.java.getDeclaredConstructor(
          Int::class.java, Int::class.java, Int::class.java, Int::class.java, Int::class.java,
          Map::class.java, String::class.java, Int::class.java, Int::class.java, Map::class.java,
          List::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      // The arguments follow the signature looked up above: the eleven field values, then mask0,
      // whose set bits make the synthetic constructor use the declared default instead of the
      // passed value, then null for the marker parameter.
      return localConstructor.newInstance(
          totalUsers ?: throw Util.missingProperty("totalUsers", "total_users", reader),
          activeUsers ?: throw Util.missingProperty("activeUsers", "active_users", reader),
          withPush ?: throw Util.missingProperty("withPush", "with_push", reader),
          seenToday ?: throw Util.missingProperty("seenToday", "seen_today", reader),
          seen7d ?: throw Util.missingProperty("seen7d", "seen_7d", reader),
          byRole,
          dayLabel,
          loginsToday,
          studentLoginsToday,
          byRoleToday,
          todayAccounts,
          mask0,
          null
      )
    }
  }

  /**
   * A null value throws rather than writing JSON null; callers needing null support wrap this
   * adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: ConnectionStatsOut?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All eleven keys are written in declaration order, including fields that fromJson could have
    // defaulted, so output always carries every field.
    writer.beginObject()
    writer.name("total_users")
    intAdapter.toJson(writer, value_.totalUsers)
    writer.name("active_users")
    intAdapter.toJson(writer, value_.activeUsers)
    writer.name("with_push")
    intAdapter.toJson(writer, value_.withPush)
    writer.name("seen_today")
    intAdapter.toJson(writer, value_.seenToday)
    writer.name("seen_7d")
    intAdapter.toJson(writer, value_.seen7d)
    writer.name("by_role")
    mapOfStringIntAdapter.toJson(writer, value_.byRole)
    writer.name("day_label")
    stringAdapter.toJson(writer, value_.dayLabel)
    writer.name("logins_today")
    intAdapter.toJson(writer, value_.loginsToday)
    writer.name("student_logins_today")
    intAdapter.toJson(writer, value_.studentLoginsToday)
    writer.name("by_role_today")
    mapOfStringIntAdapter.toJson(writer, value_.byRoleToday)
    writer.name("today_accounts")
    listOfTodayAccountStatAdapter.toJson(writer, value_.todayAccounts)
    writer.endObject()
  }
}
