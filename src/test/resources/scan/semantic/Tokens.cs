using System;

namespace Shop
{
    public class Tokens
    {
        public int NewToken()
        {
            Random random = new Random();
            return random.Next();
        }
    }
}
