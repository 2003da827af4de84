/*
 * Converts objects to and from JSON through three Gson builders configured once at class load: a
 * default one and two REST ones, one compact and one pretty-printed. All three strip an
 * "m"-plus-capital prefix from field names, write rows through their pretty map and write Time
 * through toString. The default builder writes dates as an object holding utc millis and text,
 * while the REST builders write formatted strings and revisions as their number, and reject JSON
 * objects carrying fields the target class lacks. Every conversion calls create() on a builder, so
 * each call gets a new Gson.
 */
package com.renvilia.jdk.text;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.Reflection;
import com.renvilia.jdk.lang.Time;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Map;

@SuppressWarnings("javadoc")
public class Json {

  /**
   * One shared instance is registered for both Date and DateTime on both REST builders.
   */
  public static final DateAdapter REST_SERIALIZER = new DateAdapter(true);
  public static final DateFormat REST_DATETIME_FORMAT = new DateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
  public static final DateFormat REST_DATE_FORMAT = new DateFormat("yyyy-MM-dd");
  public static final DateFormat NO_TZ_REST_DATETIME_FORMAT = new DateFormat("yyyy-MM-dd'T'HH:mm:ss");
  /**
   * The pattern yyyy-MM-dd'T'HH:mm:ss renders 4+1+2+1+2+1+2+1+2+1+2 = 19 characters, and
   * deserialize uses this length to choose the zone-less format.
   */
  public static final int NO_TZ_REST_FORMAT_LENGTH = 19;

  static final DateFormat DATE_FORMAT = new DateFormat("yyyy-MM-dd EEE MMM");

  static final DateFormat DATETIME_FORMAT = new DateFormat("yyyy-MM-dd HH:mm:ss EEE MMM Z");

  private static final GsonBuilder DEFAULT_BUILDER = new GsonBuilder();

  private static final GsonBuilder REST_PRETTY_BUILDER = new GsonBuilder();

  private static final GsonBuilder REST_BUILDER = new GsonBuilder();

  static {
    // Static initializers run in textual order, so this block sees REST_SERIALIZER and the
    // builders already set; moved above them, it would see null.
    applyDefaults(DEFAULT_BUILDER, false, false);
    applyDefaults(REST_PRETTY_BUILDER, true, true);
    applyDefaults(REST_BUILDER, true, false);
  }

  public static void toJson(Object o, Type type, Appendable a) {
    toJson(o, type, a, DEFAULT_BUILDER);
  }

  private static void applyDefaults(GsonBuilder builder, boolean isRest, boolean withPretty) {
    builder.setFieldNamingStrategy(new PrefixStripper());
    builder.registerTypeAdapter(Connection.Row.class, new RowAdapter());
    if (isRest) {
      builder.registerTypeAdapter(StatementDefinition.Revision.class, new RestRevisionAdapter());
      builder.registerTypeAdapter(DateTime.class, REST_SERIALIZER);
      builder.registerTypeAdapter(Date.class, REST_SERIALIZER);
    } else {
      builder.registerTypeAdapter(DateTime.class, new DateAdapter(false));
      builder.registerTypeAdapter(Date.class, new DateAdapter(false));
    }
    builder.registerTypeAdapter(Time.class, new ToStringAdapter());
    if (withPretty) {
      builder.setPrettyPrinting();
    }
    if (isRest) {
      // Registered last because the constructor calls builder.create() immediately, so its inner
      // Gson has every adapter above but not this hierarchy adapter, which keeps it from calling
      // itself.
      builder.registerTypeHierarchyAdapter(Object.class, new DelegatingObjectDeserializer(builder));
    }
  }

  public static void toRestPrettyJson(Object o, Type type, Appendable a) {
    toJson(o, type, a, REST_PRETTY_BUILDER);
  }

  public static void toRestJson(Object o, Type type, Appendable a) {
    toJson(o, type, a, REST_BUILDER);
  }

  private static void toJson(Object o, Type type, Appendable a, GsonBuilder builder) {
    // A null type makes Gson serialize by the runtime class of o.
    if (type == null) {
      builder.create().toJson(o, a);
    } else {
      builder.create().toJson(o, type, a);
    }
  }

  public static String toJson(Object o) {
    StringBuilder sb = new StringBuilder();
    // A JsonTypeValue supplies an explicit Type, for example a generic collection type that the
    // runtime class cannot express.
    if (o instanceof JsonTypeValue) {
      JsonTypeValue typeValue = (JsonTypeValue) o;
      toJson(typeValue.getValue(), typeValue.getType(), sb);
    } else {
      toJson(o, null, sb);
    }
    return sb.toString();
  }

  public static String toJson(Object o, Type type) {
    StringBuilder sb = new StringBuilder();
    toJson(o, type, sb);
    return sb.toString();
  }

  public static <T> T fromJson(Class<T> clazz, String value) {
    return DEFAULT_BUILDER.create().fromJson(value, clazz);
  }

  @SuppressWarnings("unchecked")
  public static <T> T fromJson(Type type, String value) {
    return (T) DEFAULT_BUILDER.create().fromJson(value, type);
  }

  /**
   * Unlike fromJson, this path fails on JSON fields that the class does not declare.
   */
  public static <T> T fromRestJson(Class<T> clazz, String value) {
    return REST_BUILDER.create().fromJson(value, clazz);
  }

  private static class ToStringAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(src == null ? null : src.toString());
    }

    @Override
    public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
      try {
        // Only Time is handled; any other type fails with "Unexpected type".
        if (type.equals(Time.class)) {
          return Time.valueOf(json.getAsString());
        }
      } catch (DateFormat.ParseException e) {
        throw new JsonParseException(e);
      }
      throw new JsonParseException("Unexpected type: " + type);
    }
  }

  public static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    private boolean mRestFormat;

    private DateAdapter(boolean expandedFormat) {
      mRestFormat = expandedFormat;
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
      if (mRestFormat) {
        // One adapter serves both registrations, so the runtime class picks the date-and-time or
        // the date-only pattern.
        String text = (src instanceof DateTime) ? REST_DATETIME_FORMAT.format(src) : REST_DATE_FORMAT.format(src);
        return new JsonPrimitive(text);
      } else {
        JsonObject obj = new JsonObject();
        // Deserialization reads only "utc" back; "text" is for readers.
        obj.addProperty("utc", src.getMillis());
        String text = (src instanceof DateTime) ? DATETIME_FORMAT.format(src) : DATE_FORMAT.format(src);
        obj.addProperty("text", text);
        return obj;
      }
    }

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
      final long millis;
      try {
        if (json.isJsonPrimitive()) {
          String val = json.getAsString();
          // All-digit values are taken as epoch millis. Otherwise Date always uses yyyy-MM-dd, and
          // DateTime picks by length: 19 characters uses the zone-less format, and anything else,
          // such as text with a "+0000" suffix, uses the zoned format.
          if (val.matches("\\d+")) {
            millis = json.getAsBigInteger().longValue();
          } else if (type.equals(Date.class)) {
            millis = REST_DATE_FORMAT.parse(val).getMillis();
          } else if (val.length() == NO_TZ_REST_FORMAT_LENGTH) {
            millis = NO_TZ_REST_DATETIME_FORMAT.parse(val).getMillis();
          } else {
            millis = REST_DATETIME_FORMAT.parse(val).getMillis();
          }
        } else {
          millis = json.getAsJsonObject().getAsJsonPrimitive("utc").getAsLong();
        }
      } catch (Exception e) {
        throw new JsonParseException("Invalid date: " + json.toString(), e);
      }
      // The type must be exactly Date or DateTime, so subclasses are rejected.
      if (type.equals(Date.class)) {
        return new Date(millis);
      } else if (type.equals(DateTime.class)) {
        return new DateTime(millis);
      } else {
        throw new JsonParseException("Unexpected type: " + type);
      }
    }
  }

  private static class RowAdapter implements JsonSerializer<Connection.Row> {
    @Override
    public JsonElement serialize(Connection.Row row, Type typeOfSrc, JsonSerializationContext context) {
      // context.serialize goes back through the same Gson, so the map's values use the registered
      // adapters.
      return context.serialize(row.toPrettyMap());
    }
  }

  private static class RestRevisionAdapter implements JsonSerializer<StatementDefinition.Revision> {

    @Override
    public JsonElement serialize(StatementDefinition.Revision rev, Type typeOfSrc, JsonSerializationContext context) {
      return rev == null ? null : new JsonPrimitive(rev.getRevision());
    }
  }

  private static class PrefixStripper implements FieldNamingStrategy {

    @Override
    public String translateName(final Field f) {
      String name = f.getName();
      // "mName" becomes "name" and "mURL" becomes "uRL", while "m" and "mode" stay unchanged.
      if (name.length() > 1 && name.startsWith("m") && Character.isUpperCase(name.charAt(1))) {
        name = name.substring(1, 2).toLowerCase() + name.substring(2);
      }
      return name;
    }
  }

  private static class DelegatingObjectDeserializer implements JsonDeserializer<Object> {
    private Gson mGson;

    public DelegatingObjectDeserializer(GsonBuilder builder) {
      mGson = builder.create();
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
      TypeAdapter<?> delegate = mGson.getAdapter(TypeToken.get(typeOfT));
      Object target = delegate.fromJsonTree(json);
      // The field check is skipped for registered custom adapters (Gson wraps these in
      // TreeTypeAdapter), for non-object JSON and for non-Class types such as parameterized ones.
      // Each key must match a field as written or with the "m" prefix added, mirroring
      // PrefixStripper, so "name" finds field "mName".
      if (!delegate.getClass().getSimpleName().equals("TreeTypeAdapter") && json.isJsonObject()
              && (typeOfT instanceof Class)) {
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
          if (getField(entry.getKey(), target) == null) {
            throw new JsonParseException("Unexpected field: " + entry.getKey());
          }
        }
      }
      return target;
    }

    private Field getField(String key, Object obj) {
      try {
        return Reflection.getField(obj, key);
      } catch (Exception e) {
        try {
          // An empty key makes substring throw, which is caught here and yields null, so it is
          // reported as an unexpected field.
          return Reflection.getField(obj, "m" + key.substring(0, 1).toUpperCase() + key.substring(1));
        } catch (Exception e1) {
          return null;
        }
      }
    }
  }
}
