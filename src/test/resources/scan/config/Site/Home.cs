namespace Shop
{
    public class Home
    {
        public int Count()
        {
            return 1;
        }
    }
}
