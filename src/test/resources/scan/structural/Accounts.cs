using System;

namespace Shop
{
    public class Accounts
    {
        private string password = "s3cret!";

        public string Name(string user)
        {
            return user.Trim();
        }
    }
}
