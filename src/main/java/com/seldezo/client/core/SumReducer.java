package com.seldezo.client.core;

import io.reactivex.rxjava3.functions.BiFunction;

/**
 * Adds two Integers. A null operand throws on unboxing, and sums beyond int range wrap around.
 */
public final class SumReducer implements BiFunction<Object, Object, Object> {
   public static final SumReducer INSTANCE = new SumReducer();

   @Override
   public final Object apply(Object first, Object second) {
      Integer left = (Integer)first;
      Integer right = (Integer)second;
      int value = left;
      return right.intValue() + value;
   }

   private SumReducer() {
   }
}
