namespace Shop
{
    public class Kept
    {
        public int Length()
        {
            string t = null;
            return t.Length;
        }
    }
}
