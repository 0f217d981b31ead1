// Yksi tulos tulostaulukossa
public class HSItem {

	String name;
	int score;
	int level;
	int chkSum; // Tarkistussumma, joka lähetetään palvelimelle

	public HSItem(String name, int score, int level) {
		this.name = name;
		this.score = score;
		this.level = level;
		// ScoreServer recomputes this exact formula, so both sides must change together.
		chkSum = (name.hashCode() * 31 + score) * 31 + level;
	}
}
