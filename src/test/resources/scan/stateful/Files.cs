using System.IO;
using System.Data.SqlClient;

namespace Shop
{
    public class Files
    {
        public long Open(string path)
        {
            FileStream stream = new FileStream(path, FileMode.Open);
            return stream.Length;
        }

        public long OpenAndClose(string path)
        {
            FileStream stream = new FileStream(path, FileMode.Open);
            long length = stream.Length;
            stream.Close();
            return length;
        }

        public string Connect(string text)
        {
            SqlConnection connection = new SqlConnection(text);
            connection.Open();
            return connection.Database;
        }

        public int Length(string s)
        {
            string t = null;
            return t.Length;
        }

        public long ReadInUsing(string path)
        {
            using (FileStream stream = new FileStream(path, FileMode.Open))
            {
                if (stream.Length == 0)
                {
                    return 0;
                }
                stream.ReadByte();
            }
            return 1;
        }

        public long ReadInTry(string path)
        {
            FileStream stream = new FileStream(path, FileMode.Open);
            try
            {
                if (stream.Length == 0)
                {
                    return 0;
                }
                stream.ReadByte();
            }
            finally
            {
                stream.Close();
            }
            return 1;
        }
    }
}
