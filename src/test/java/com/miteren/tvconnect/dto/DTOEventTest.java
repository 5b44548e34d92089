/*
 * Tests that DTOEvent equality and hashCode go by the value of the id, and that two events without
 * ids differ.
 */
package com.miteren.tvconnect.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Events are the same when their ids are. */
public class DTOEventTest {

	@Test
	public void eventsAreEqualAndHashAlikeByIdValue() {
		DTOEvent a = new DTOEvent("Telegiornale");
		DTOEvent b = new DTOEvent("Meteo");
		// new String makes a separate instance, so only equal values can make the events equal.
		a.id = new String("42");
		b.id = "42";
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals("fillers have no id", new DTOEvent(), new DTOEvent());
	}
}
