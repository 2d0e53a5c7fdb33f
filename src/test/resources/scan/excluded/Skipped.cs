namespace Shop
{
    public class Skipped
    {
        public int Length()
        {
            string t = null;
            return t.Length;
        }
    }
}
