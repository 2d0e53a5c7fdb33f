using System.Collections.Specialized;
using System.Configuration;
using System.Data.SqlClient;
using System.IO;
using System.Web;

namespace Shop
{
    public class Settings
    {
        public void Find(HttpRequest request, SqlConnection connection)
        {
            NameValueCollection query = request.QueryString;
            string key = query["key"];
            NameValueCollection settings = ConfigurationManager.AppSettings;
            string value = settings[key];
            SqlCommand command = new SqlCommand("select * from settings where value = '" + value + "'", connection);
            command.ExecuteReader();
            bool exists = File.Exists(query["name"]);
            SqlCommand count = new SqlCommand("select count(*) from settings where shared = " + exists, connection);
            count.ExecuteScalar();
        }
    }
}
