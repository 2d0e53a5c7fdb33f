namespace Shop
{
    public class Generated
    {
        public int Length()
        {
            string t = null;
            return t.Length;
        }
    }
}
