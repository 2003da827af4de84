/*
 * Checks that a DomainElement built but never persisted can still be hashed and added to a
 * HashSet.
 */
package com.renvilia.suite.businessobject;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class AbstractBusinessObjectTest {

  @Test
  public void objectNotYetInsertedCanBeHashed() {
    Set<DomainElement> elements = new HashSet<DomainElement>();
    assertTrue(elements.add(new DomainElement("colour", "RED", "Red")));
  }
}
