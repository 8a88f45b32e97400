/*
 * A minimal launch target. main calls tick and render, then prints three sums of 1 to 5, computed
 * by a counted for loop, an array for-each and an Iterable for-each. Each loop calls add, which
 * gives the loop mixins one call to inject before. Without mixins each sum is 15.
 */
package net.minecraft.client.main;

import java.util.Arrays;

/**
 * The smallest game, at the launch target that Mixin's tweaker names. Its output shows what the mixins change.
 */
public class Main {

    public static void main(String[] args) {
        Main game = new Main();
        game.tick();
        game.render();
        int[] items = {1, 2, 3, 4, 5};
        // String concatenation evaluates sum, then sumEach, then sumList, which sets the order in
        // which the mixins' shared counters advance.
        System.out.println("sum " + sum(items) + ", each " + sumEach(items) + ", list " + sumList(Arrays.asList(1, 2, 3, 4, 5)));
    }

    void tick() {
        System.out.println("tick");
    }

    void render() {
        System.out.println("render");
    }

    static int sum(int[] items) {
        int sum = 0;
        for (int i = 0; i < items.length; i++) {
            sum = add(sum, items[i]);
        }
        return sum;
    }

    static int sumEach(int[] items) {
        int sum = 0;
        for (int item : items) {
            sum = add(sum, item);
        }
        return sum;
    }

    static int sumList(Iterable<Integer> items) {
        int sum = 0;
        for (int item : items) {
            sum = add(sum, item);
        }
        return sum;
    }

    static int add(int sum, int item) {
        return sum + item;
    }
}
