using System.ComponentModel.DataAnnotations;
using System.Security.Cryptography.Xml;
using System.ServiceModel;
using System.Text;
using System.Web;
using System.Web.Http;
using System.Web.Mvc;
using System.Web.UI;
using System.Xml;
using Windows.Storage;

namespace Shop.Members
{
    public class Basket { public int Count; }

    public class PositiveAttribute : ValidationAttribute { }

    public class Line { [Positive] public int Qty { get; set; } }

    public class OrdersController : Controller
    {
        [AcceptVerbs(HttpVerbs.Get)]
        public JsonResult List() { return Json(null, JsonRequestBehavior.AllowGet); }

        [AcceptVerbs(HttpVerbs.Post)]
        public JsonResult Save() { return Json(null); }
    }

    public class LinesController : ApiController
    {
        public void Post(Line l) { }

        public void Put(Line l) { if (!ModelState.IsValid) { return; } }
    }

    public class BasketPage : Page
    {
        protected void Keep() { Session["basket"] = new Basket(); }

        protected void Count() { Session["count"] = 3; }
    }

    public class Setup
    {
        public void Headers()
        {
            HttpContext.Current.Response.Headers.Remove("X-XSS-Protection");
            HttpContext.Current.Response.Headers.Remove("X-Frame-Options");
            HttpContext.Current.Response.AddHeader("X-Content-Type-Options", "none");
            HttpContext.Current.Response.AddHeader("X-Content-Type-Options", "nosniff");
        }

        public StorageFolder Roaming() { return ApplicationData.Current.RoamingFolder; }

        public StorageFolder Local() { return ApplicationData.Current.LocalFolder; }

        public void Wcf(NetTcpBinding tcp, BasicHttpSecurity basic, WSHttpSecurity ws, NetMsmqSecurity msmq)
        {
            tcp.Security.Message.ClientCredentialType = MessageCredentialType.None;
            tcp.Security.Message.ClientCredentialType = MessageCredentialType.Windows;
            basic.Mode = BasicHttpSecurityMode.Transport;
            ws.Mode = SecurityMode.None;
            msmq.Mode = NetMsmqSecurityMode.Message;
        }

        public void Keys()
        {
            byte[] passwordBytes = Encoding.UTF8.GetBytes("");
            byte[] passwordText = Encoding.UTF8.GetBytes("s3cret");
            EncryptionMethod weak = new EncryptionMethod(EncryptedXml.XmlEncRSA15Url);
            EncryptionMethod strong = new EncryptionMethod(EncryptedXml.XmlEncRSAOAEPUrl);
        }

        public XmlReader Open(string path)
        {
            XmlReaderSettings open = new XmlReaderSettings();
            open.DtdProcessing = DtdProcessing.Parse;
            XmlReaderSettings safe = new XmlReaderSettings();
            safe.DtdProcessing = DtdProcessing.Prohibit;
            return XmlReader.Create(path, open);
        }
    }
}
