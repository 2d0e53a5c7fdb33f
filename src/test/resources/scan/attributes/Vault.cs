using System; using System.Data.SqlClient; using System.Diagnostics; using System.Runtime.Serialization;
using System.Net.Http; using System.Security.Authentication; using System.Security.Cryptography;
using System.Web.Mvc; using System.Web.Services; using Microsoft.WindowsAzure.Storage.Table;
namespace Vault {
    public class OrdersController : Controller {
        [HttpPost]
        [ValidateAntiForgeryToken]
        public ActionResult Delete(string id) { return null; }
        public ActionResult DeleteAll(string id) { return null; }
        [ValidateInput(false)]
        public ActionResult Post(string body) { return null; }
        [ValidateInput(true)]
        public ActionResult Preview(string body) { return null; }
    }
    public class Svc {
        [WebMethod]
        public void Run(string text) { Process.Start("tool.exe " + text); }
        public void Local(string text) { Process.Start("tool.exe " + text); }
    }
    public class Token : ISerializable { public void GetObjectData(SerializationInfo info, StreamingContext context) { } }
    [Serializable]
    public class Ticket : ISerializable { public void GetObjectData(SerializationInfo info, StreamingContext context) { } }
    public class Comment {
        [AllowHtml] public string Body { get; set; }
        public string Title { get; set; }
    }
    public class Row : TableEntity { public string Name { get; set; } }
    public class Crypto {
        public void Weak(SymmetricAlgorithm alg, HttpClientHandler handler) { alg.Mode = CipherMode.ECB; handler.SslProtocols = SslProtocols.Ssl3; }
        public void Strong(SymmetricAlgorithm alg, HttpClientHandler handler) { alg.Mode = CipherMode.CBC; handler.SslProtocols = SslProtocols.Tls12; }
    }
    public class Store {
        public void Copy(Row row, SqlConnection conn) {
            string name = row.Name;
            SqlCommand cmd = new SqlCommand("insert into t values ('" + name + "')", conn);
            cmd.ExecuteNonQuery();
        }
    }
}
