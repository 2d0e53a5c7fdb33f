namespace Shop
{
    public class Broken
    {
        public void Run( { }
    }
}
