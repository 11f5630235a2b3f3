package si.pelmetra.diet2go.screen.various.sms;

/**
 * A phone contact that can be picked for an SMS invite; sorted by name, ignoring case.
 */
public class Contact implements Comparable<Contact> {

	public String id;
	public String name;
	public String tel;
	public boolean is_selected;

	public Contact(String id, String name, String tel) {
		this.id = id;
		this.name = name;
		this.tel = tel;
	}

	@Override
	public int compareTo(Contact another) {
		return name.compareToIgnoreCase(another.name);
	}
}
