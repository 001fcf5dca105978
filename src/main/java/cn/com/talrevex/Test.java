/*
 * Prints how Java counts chars for a surrogate pair and shows limits of char and short. Then it
 * finds the longest run of nonzero entries in a sparse int array.
 */
package cn.com.talrevex;

public class Test
{
    public static void main( String[] args )
    {
        // This escape is a high and low surrogate forming one code point, yet length() and
        // toCharArray() each count two chars.
        String aaa = "\ud84e\udc55";
        System.out.println(aaa.length());
        System.out.println(aaa.toCharArray().length);
        char aa = 'ሱ';
        // Widening gives 65535, the largest char value.
        int e = Character.MAX_VALUE;
        char b = '\u77e5';
        char c = 0;
        System.out.println(e);
        System.out.println(b);
        System.out.println(Short.MAX_VALUE);
        System.out.println(b);
        System.out.println(c);
        int[] arr = new int[10000];
        arr[14] = 1;
        arr[23] = 1;
        arr[13] = 1;
        arr[5] = 1;
        arr[20] = 1;
        arr[6] = 1;
        arr[7] = 1;
        arr[4] = 1;
        arr[3] = 1;
        arr[1] = 1;
        arr[10] = 1;

        // The longest run of nonzero entries, updated at each zero. Here indices 3 to 7 give 5.
        int currentRun = 0;
        int longestRun = 0;
        for(int a : arr){
            if (a != 0){
                currentRun++;
            }else {
                longestRun = Math.max(longestRun,currentRun);
                currentRun=0;
            }
        }
        System.out.println(longestRun);

    }

}
