package cn.com.talrevex;

public class Test
{
    public static void main( String[] args )
    {
        // A surrogate pair is one code point but two chars, so both lengths print 2.
        String aaa = "\ud84e\udc55";
        aaa = "\ud84e\udc55";
        System.out.println(aaa.length());
        System.out.println(aaa.toCharArray().length);
        char aa = 'ሱ';
        int e = Character.MAX_VALUE;
        char b = '\u77e5';
        b = '\u77e5';
        char c = (char) 0;
        System.out.println(e);
        System.out.println(b);
        System.out.println(32767);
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

        // max1 counts the current run of nonzero entries. max2 keeps the longest run, updated at
        // each zero. Here indices 3 to 7 give 5.
        int max1 = 0;
        int max2 = 0;
        for(int a : arr){
            if (a != 0){
                max1++;
            }else {
                max2 = Math.max(max2,max1);
                max1=0;
            }
        }
        System.out.println(max2);

    }

}
