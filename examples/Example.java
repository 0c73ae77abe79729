import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * A first program with the driver: connect, create a table, insert rows with a prepared
 * statement, read them back with typed getters, and close.
 *
 * Run: java -cp target/mirozo-jdbc-1.0.jar examples/Example.java [url] [user] [password]
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// Each of url, user and password falls back to its default only when its own argument is
		// missing, so passing a URL alone still uses the default user and password.
		String url = args.length > 0 ? args[0] : "jdbc:mirozo://127.0.0.1:54321/TEST";
		String user = args.length > 1 ? args[1] : "SYSTEM";
		String password = args.length > 2 ? args[2] : "manager";
		try (Connection con = DriverManager.getConnection(url, user, password))
		{
			Statement st = con.createStatement();
			// Dropping first lets the example run again after an earlier run stopped before the
			// final drop.
			st.execute("drop table if exists example_fruit");
			st.execute("create table example_fruit (id integer primary key, name varchar(20), price numeric(6,2))");

			PreparedStatement ins = con.prepareStatement("insert into example_fruit values (?, ?, ?)");
			String[] names = { "apple", "banana", "cherry" };
			for (int i = 0; i < names.length; i++)
			{
				ins.setInt(1, i + 1);
				ins.setString(2, names[i]);
				// Each price is 1.25 times the id: 1.25, 2.50, 3.75. The product keeps scale 2.
				ins.setBigDecimal(3, new java.math.BigDecimal("1.25").multiply(java.math.BigDecimal.valueOf(i + 1)));
				ins.executeUpdate();
			}

			ResultSet rs = st.executeQuery("select id, name, price from example_fruit order by id");
			while (rs.next())
				System.out.println(rs.getInt("id") + " " + rs.getString("name") + " " + rs.getBigDecimal("price"));
			rs.close();
			st.execute("drop table example_fruit");
		}
	}
}
