namespace Demo
{
    public class Hello
    {
        private int count = 1;

        public int Add(int a)
        {
            int b;
            b = a + 1;
            if (b > 2) { System.Console.WriteLine("big"); } else { return 0; }
            return b;
        }
    }
}
