using System.Collections.Specialized;
using System.Data.SqlClient;
using System.Text.RegularExpressions;
using System.Web;

namespace Shop
{
    public class Search
    {
        public bool Match(HttpRequest request, string text)
        {
            NameValueCollection query = request.QueryString;
            string pattern = query["p"];
            Regex regex = new Regex(pattern, RegexOptions.None, Regex.InfiniteMatchTimeout);
            Regex digits = new Regex("^[0-9]+$", RegexOptions.None, Regex.InfiniteMatchTimeout);
            return regex.IsMatch(text) && digits.IsMatch(text);
        }

        public void Log(HttpRequest request, SqlConnection connection)
        {
            string server = request.ServerVariables["SERVER_NAME"];
            SqlCommand command = new SqlCommand("insert into log values ('" + server + "')", connection);
            command.ExecuteNonQuery();
            string port = request.ServerVariables["SERVER_PORT"];
            SqlCommand other = new SqlCommand("insert into log values ('" + port + "')", connection);
            other.ExecuteNonQuery();
        }

        public void Audit(HttpRequest req, SqlConnection conn)
        {
            string host = req.ServerVariables["REMOTE_HOST"];
            SqlCommand cmd = new SqlCommand("insert into audit values ('" + host + "')", conn);
            cmd.ExecuteNonQuery();
        }
    }
}
