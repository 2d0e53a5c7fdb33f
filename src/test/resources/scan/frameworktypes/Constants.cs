using System.Security.Cryptography;

namespace Shop
{
    public class Keys
    {
        private const string Phrase = "open-sesame";

        public byte[] FromConst(byte[] salt)
        {
            PasswordDeriveBytes k = new PasswordDeriveBytes(Phrase, salt);
            return k.GetBytes(16);
        }

        public byte[] FromArgument(string phrase, byte[] salt)
        {
            PasswordDeriveBytes k = new PasswordDeriveBytes(phrase, salt);
            return k.GetBytes(16);
        }

        public byte[] FromArray(byte[] salt)
        {
            byte[] pw = { 7, 8, 9 };
            Rfc2898DeriveBytes k = new Rfc2898DeriveBytes(pw, salt, 1000);
            return k.GetBytes(16);
        }

        public byte[] FromPartlyKnownArray(byte first, byte[] salt)
        {
            Rfc2898DeriveBytes k = new Rfc2898DeriveBytes(new byte[] { first, 8, 9 }, salt, 1000);
            return k.GetBytes(16);
        }
    }
}
