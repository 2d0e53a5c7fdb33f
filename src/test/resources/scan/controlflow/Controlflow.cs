using System;
using System.Data.SqlClient;
using System.Net.Mail;
using System.Runtime.InteropServices;
using System.Security;
using System.Threading;
using System.Web;
using System.Xml;

namespace Shop
{
    public class Controlflow
    {
        private int count;

        public void Remember(HttpResponse response, string user)
        {
            HttpCookie cookie = new HttpCookie("user", user);
            response.Cookies.Add(cookie);
        }

        public void RememberSafely(HttpResponse response, string user)
        {
            HttpCookie cookie = new HttpCookie("user", user);
            cookie.Secure = true;
            cookie.HttpOnly = true;
            response.Cookies.Add(cookie);
        }

        public string Load(string path)
        {
            XmlDocument doc = new XmlDocument();
            doc.Load(path);
            return doc.InnerText;
        }

        public string LoadWithoutResolver(string path)
        {
            XmlDocument doc = new XmlDocument();
            doc.XmlResolver = null;
            doc.Load(path);
            return doc.InnerText;
        }

        public void Notify(string host, MailMessage message)
        {
            SmtpClient client = new SmtpClient(host);
            client.Send(message);
        }

        public void NotifySafely(string host, MailMessage message)
        {
            SmtpClient client = new SmtpClient(host);
            client.EnableSsl = true;
            client.Send(message);
        }

        public void Increment()
        {
            object gate = new object();
            Monitor.Enter(gate);
            count++;
        }

        public void IncrementAndExit()
        {
            object gate = new object();
            Monitor.Enter(gate);
            try
            {
                count++;
            }
            finally
            {
                Monitor.Exit(gate);
            }
        }

        public int CountItems(SqlCommand command)
        {
            SqlDataReader reader = command.ExecuteReader();
            int n = 0;
            while (reader.Read())
            {
                n++;
            }
            return n;
        }

        public int CountItemsAndClose(SqlCommand command)
        {
            SqlDataReader reader = command.ExecuteReader();
            int n = 0;
            while (reader.Read())
            {
                n++;
            }
            reader.Close();
            return n;
        }

        public int Copy(SecureString password)
        {
            IntPtr buffer = Marshal.SecureStringToGlobalAllocUnicode(password);
            return Marshal.ReadInt16(buffer);
        }

        public int CopyAndFree(SecureString password)
        {
            IntPtr buffer = Marshal.SecureStringToGlobalAllocUnicode(password);
            try
            {
                return Marshal.ReadInt16(buffer);
            }
            finally
            {
                Marshal.ZeroFreeGlobalAllocUnicode(buffer);
            }
        }

        public void ReadWithDtd(string path)
        {
            XmlTextReader reader = new XmlTextReader(path);
            reader.DtdProcessing = DtdProcessing.Parse;
            reader.Read();
        }
    }
}
