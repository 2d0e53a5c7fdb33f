using System.IO;
using System.Runtime.Serialization;
using System.Runtime.Serialization.Formatters.Binary;
using System.Web.Mvc;

namespace Shop
{
    public class LoaderController : Controller
    {
        public ActionResult OpenBound(Stream data, Stream copy)
        {
            BinaryFormatter formatter = new BinaryFormatter();
            formatter.Binder = new KnownTypes();
            formatter.Deserialize(data);
            new BinaryFormatter().Deserialize(copy);
            return null;
        }
    }

    public class KnownTypes : SerializationBinder
    {
        public override System.Type BindToType(string assemblyName, string typeName)
        {
            return null;
        }
    }
}
