package com.renvilia.jdk.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Checks that Json writes an object's subclass fields by default, but only the given type's fields
 * when the object is wrapped in JsonTypeValue; keys drop the m prefix.
 */
public class JsonTypeValueTest {

  static class Base {
    String mName = "n";
  }

  static class Sub extends Base {
    String mExtra = "x";
  }

  @Test
  public void valueIsWrittenAsItsDeclaredType() {
    assertEquals("{\"extra\":\"x\",\"name\":\"n\"}", Json.toJson(new Sub()));
    assertEquals("{\"name\":\"n\"}", Json.toJson(new JsonTypeValue(new Sub(), Base.class)));
  }
}
