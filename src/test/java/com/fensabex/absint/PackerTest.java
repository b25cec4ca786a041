/*
 * Tests Packer's MsgPack and JSON round trips, Mapper's conversion of maps into beans, and
 * ScrambleBytes. Order gives the typed unpack calls and Mapper a target with a String and an int
 * property. The assertions show that a bare string packs as a map with a "command" key and that
 * null packs as null.
 */
package com.fensabex.absint;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PackerTest {

	public static class Order {
		private String command;
		private int count;

		public String getCommand() {
			return command;
		}

		public void setCommand(String _command) {
			command = _command;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int _count) {
			count = _count;
		}
	}

	private static Order order(String command, int count) {
		Order order = new Order();
		order.setCommand(command);
		order.setCount(count);
		return order;
	}

	@Test
	public void msgPackRoundTrips() throws Exception {
		byte[] packed = Packer.pack(order("buy", 3));
		assertEquals(Map.of("command", "buy", "count", 3), Packer.unpack(ByteBuffer.wrap(packed)));
		Order typed = Packer.unpack(ByteBuffer.wrap(packed), Order.class);
		assertEquals("buy", typed.getCommand());
		assertEquals(3, typed.getCount());

		assertEquals(Map.of("command", "hello"), Packer.unpack(ByteBuffer.wrap(Packer.pack("hello"))));
		assertEquals(List.of(1, "a"), Packer.unpack(ByteBuffer.wrap(Packer.pack(List.of(1, "a")))));
		// null fields are left out
		assertEquals(Map.of("count", 0), Packer.unpack(ByteBuffer.wrap(Packer.pack(new Order()))));
		assertNull(Packer.pack((Object) null));
	}

	@Test
	public void jsonIsRelaxedAndIgnoresUnknownFields() throws Exception {
		// This is not strict JSON: the keys are unquoted and the strings single-quoted, so
		// unpackJson must accept both.
		ByteBuffer json = ByteBuffer.wrap("{command: 'sell', count: 2, unknown: 'x'}".getBytes());
		Order typed = Packer.unpackJson(json, Order.class);
		assertEquals("sell", typed.getCommand());
		assertEquals(2, typed.getCount());
		// The same buffer is read a second time and still yields the whole object, and the untyped
		// form keeps the key that the typed read ignored.
		assertEquals(Map.of("command", "sell", "count", 2, "unknown", "x"), Packer.unpackJson(json));
		assertEquals("{\"command\":\"hi\"}", new String(Packer.packJson("hi")));
		assertNull(Packer.packJson((Object) null));
	}

	@Test
	public void mapperTurnsMapsIntoObjects() {
		Map<String, Object> map = Map.of("command", "stop", "count", 7);
		assertEquals("stop", Mapper.map(map, Order.class).getCommand());
		Order mapped = new Mapper<>(Order.class).map(map);
		assertEquals(7, mapped.getCount());
		// A list is not a map, so map gives null rather than throwing.
		assertNull(new Mapper<>(Order.class).map(List.of(map)));
	}

	@Test
	public void scrambleTwiceGivesBackTheInput() {
		byte[] input = "secret".getBytes();
		byte[] scrambled = ScrambleBytes.scramble(input);
		// The first byte is 's' XOR ScrambleBytes.key, and scrambling twice restores the input, as
		// an XOR with the same key would.
		assertEquals((byte) ('s' ^ ScrambleBytes.key), scrambled[0]);
		assertArrayEquals(input, ScrambleBytes.scramble(scrambled));
		assertNull(ScrambleBytes.scramble(null));
		byte[] empty = new byte[0];
		// An empty array comes back as the very same instance.
		assertSame(empty, ScrambleBytes.scramble(empty));
	}
}
