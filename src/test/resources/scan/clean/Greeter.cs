using System;

namespace Shop
{
    public class Greeter
    {
        public string Greet(string name)
        {
            return "Hello, " + name;
        }
    }
}
