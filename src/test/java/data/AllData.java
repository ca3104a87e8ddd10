package data;

/** Writes every placeholder resource into src/main/resources; run from the project root. */
public final class AllData {
	public static void main(String[] args) throws Exception {
		TitleData.main(args);
		ArtData.main(args);
		SceneData.main(args);
		GearData.main(args);
		BattleData.main(args);
		MenuData.main(args);
	}
}
