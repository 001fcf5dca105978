/*
 * Holds an entry point with an empty body that runs nothing.
 */
package cn.com.talrevex;

public class Test3 {
    public static void main(String[] args) {

    }

}
