package fr.zalritia.datas;

public final class R {
	public static final class string {
		public static final int db_blc = 2131165830;
		public static final int db_blc_maj = 2131165831;
		public static final int db_commande = 2131165832;
		public static final int db_commande_maj = 2131165833;
		public static final int db_devis = 2131165834;
		public static final int db_devis_maj = 2131165835;
		public static final int db_vente = 2131165836;
		public static final int db_vente_maj = 2131165837;

		public static final int pay_meth_avoir;
		public static final int pay_meth_card;
		public static final int pay_meth_card_short = 2131166443;
		public static final int pay_meth_cash;
		public static final int pay_meth_cash_neg;
		public static final int pay_meth_cheq;
		public static final int pay_meth_cheq_g;
		public static final int pay_meth_client_acc;
		public static final int pay_meth_client_acc_short = 2131166449;
		public static final int pay_meth_credit;
		public static final int pay_meth_fidelity;
		public static final int pay_meth_fidelity_short = 2131166453;
		public static final int pay_meth_refund;

		public static final int status_ancien_client = 2131166670;
		public static final int status_blc_cancelled;
		public static final int status_blc_finished;
		public static final int status_blc_prepared;
		public static final int status_blc_to_be_prepared;

		public static final int status_cdc_cancelled;
		public static final int status_cdc_validated;
		public static final int status_cdc_waiting;

		public static final int status_client = 2131166678;

		public static final int status_devis_accepted;
		public static final int status_devis_rejected;
		public static final int status_devis_waiting;

		public static final int status_piste = 2131166682;

		public static final int status_prospect = 2131166683;

		public static final int status_vente_validated;
		public static final int status_vente_waiting;

		static {
			pay_meth_avoir = 2131166439;
			pay_meth_card = 2131166440;
			pay_meth_cash = 2131166444;
			pay_meth_cash_neg = 2131166445;
			pay_meth_cheq = 2131166446;
			pay_meth_cheq_g = 2131166447;
			pay_meth_client_acc = 2131166448;
			pay_meth_credit = 2131166450;
			pay_meth_fidelity = 2131166452;
			pay_meth_refund = 2131166454;

			status_blc_cancelled = 2131166671;
			status_blc_finished = 2131166672;
			status_blc_prepared = 2131166673;
			status_blc_to_be_prepared = 2131166674;

			status_cdc_cancelled = 2131166675;
			status_cdc_validated = 2131166676;
			status_cdc_waiting = 2131166677;


			status_devis_accepted = 2131166679;
			status_devis_rejected = 2131166680;
			status_devis_waiting = 2131166681;

			status_vente_validated = 2131166684;
			status_vente_waiting = 2131166685;
		}

	}
}
