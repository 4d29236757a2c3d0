package com.seldezo.client.core;

import g.a.a.d.c;

/**
 * Adds two Integers. A null operand throws on unboxing, and sums beyond int range wrap around.
 */
public final class SumReducer implements c {
   public static final SumReducer INSTANCE = new SumReducer();

   @Override
   public final Object a(Object first, Object second) {
      Integer left = (Integer)first;
      Integer right = (Integer)second;
      int value = left;
      return right.intValue() + value;
   }

   private SumReducer() {
   }
}
