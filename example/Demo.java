/*
 * Small program with fields, parameters and locals of several kinds (string, int, arrays, char,
 * null, long, double) and a static nested class, giving a target to dump at chosen lines.
 */
package com.example;

public class Demo {
    private final String name = "demo";
    private int count = 3;
    private int[] history = {1, 2, 3};

    public double scale(long factor, String label) {
        char grade = 'A';
        int[][] grid = {{1, 2}, {3, 4}};
        String note = null;
        // With factor 10 and count 3 this gives 10 * 3 * 1.5 = 45.0, which main prints.
        double result = factor * count * 1.5;
        return result;
    }

    public static int twice(int value) {
        int doubled = value * 2;
        return doubled;
    }

    static class Counter {
        private int total;

        void add(int amount) {
            total += amount;
        }
    }

    public static void main(String[] args) {
        System.out.println("scale = " + new Demo().scale(10L, "ten"));
        System.out.println("twice = " + twice(21));
        Counter counter = new Counter();
        counter.add(5);
        counter.add(7);
        System.out.println("total = " + counter.total);
    }
}
