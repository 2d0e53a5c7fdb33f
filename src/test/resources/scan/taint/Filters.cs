namespace MyApp.Security
{
    public class CommandFilter
    {
        public static string Clean(string command)
        {
            if (command.IndexOf('&') >= 0)
            {
                return "";
            }
            return command;
        }
    }
}
